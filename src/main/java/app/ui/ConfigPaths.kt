/*
 * Builds JSON file paths for named data and server files, and picks a server config's default
 * value, preferring an entry for the current carrier on mobile connections.
 */
package app.ui

import android.content.Context

import codec.TextCodec

import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data

object ConfigPaths {
    fun buildDataPath(fileName: String, externalStorageDir: String?): String {
        // A null directory is replaced by a fixed decoded base. Either way, a decoded folder name
        // and then fileName plus .json are appended.
        if (externalStorageDir == null) {
            return TextCodec.decode("9EEADi^^HHH]8AC@:5]H63D:E6^") + "/" + TextCodec.decode("E2=26:") + "/" + fileName + ".json"
        }
        return externalStorageDir + "/" + TextCodec.decode("E2=26:") + "/" + fileName + ".json"
    }

    fun buildServerPath(fileName: String, externalStorageDir: String?): String {
        if (externalStorageDir == null) {
            return TextCodec.decode("9EEADi^^HHH]8AC@:5]H63D:E6^") + "/servers/" + fileName + ".json"
        }
        return externalStorageDir + "/servers/" + fileName + ".json"
    }

    fun selectDefaultValue(serverConfig: Data.ParsedServerConfig, context: Context): String {
        // The carrier lookup happens only on mobile connections. A missing carrier key or a null
        // mapped value falls back to default, which must be non-null here.
        if (NetworkTypeHelper.getConnectionType(context) == "mobile") {
            val connectedISP = NetworkTypeHelper.getCarrierName(context)
            if (serverConfig.defaults?.containsKey(connectedISP) == true) {
                return serverConfig.defaults!![connectedISP!!] ?: serverConfig.default!!
            }
        }
        return serverConfig.default!!
    }
}
