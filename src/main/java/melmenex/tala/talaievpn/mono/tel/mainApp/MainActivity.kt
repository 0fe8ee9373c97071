/*
 * A fragment that shows a centred spinner while the shared view model loads, then replaces itself
 * with the home screen on success or offers a retry dialog on error. It observes fetchDataState
 * with the view's lifecycle before calling startApplication, so the result of that load reaches
 * the observer. The retry button calls startApplication again and reports through the same
 * observer.
 */
package melmenex.tala.talaievpn.mono.tel.mainApp

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.home.HomeActivity
import app.ui.InfoDialog
import app.ui.Resource
import com.google.android.material.progressindicator.CircularProgressIndicator
import melmenex.tala.talaievpn.mono.tel.R
import mi.AdAwareFragment

/**
 * The start screen: loads the config and servers, then hands over to the home screen, or offers
 * a retry when nothing could be loaded.
 */
class MainActivity : AdAwareFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FrameLayout(requireContext()).apply {
            addView(CircularProgressIndicator(requireContext()).apply {
                isIndeterminate = true
                setIndicatorColor(ContextCompat.getColor(requireContext(), R.color.blue))
            }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only Success and Error act; any other state leaves the spinner showing.
        viewModel().fetchDataState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is Resource.Success -> {
                    // The home screen takes this one's place, so it becomes the first fragment.
                    (requireActivity() as Navigator).navigate(HomeActivity(), addToBackStack = true)
                    // Removing this fragment destroys its view, which also detaches the observer,
                    // so later states cannot navigate a second time.
                    parentFragmentManager.beginTransaction().remove(this).commit()
                }

                is Resource.Error -> showNoNet()
                else -> {}
            }
        }
        viewModel().startListenBroadcast()
        viewModel().startApplication()
    }

    private fun showNoNet() {
        val dialog = InfoDialog(requireContext(), InfoDialog.DialogType.NoNet)
        // The dialog is dismissed before retrying; a further Error shows a fresh dialog.
        dialog.addButton(getString(R.string.retry)) {
            dialog.dismiss()
            viewModel().startApplication()
        }
        dialog.show()
    }
}
