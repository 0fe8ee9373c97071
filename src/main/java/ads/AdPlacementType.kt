package ads

/**
 * The ad slots of the app; MainViewModel.getAdPlacement maps each to an entry of the config.
 */
enum class AdPlacementType { Rewarded, AfterConnect, BeforeDisconnect, Splash, BeforeConnect }
