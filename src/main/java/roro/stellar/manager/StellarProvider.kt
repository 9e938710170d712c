/*
 * Receives the service's binder through ContentProvider.call and hands it to Stellar, which keeps
 * it for the rest of the manager; the data methods below are inert stubs.
 */
package roro.stellar.manager

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import roro.stellar.Stellar
import roro.stellar.server.StellarService

/** Where the service hands its binder to the manager when it starts. */
class StellarProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Other method names are ignored, and missing extras pass null, which clears the binder
        // Stellar holds.
        if (method == StellarService.METHOD_SEND_BINDER) Stellar.onBinderReceived(extras?.getBinder(StellarService.EXTRA_BINDER))
        return null
    }

    /**
     * Returning true lets the provider load; it needs no setup.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
