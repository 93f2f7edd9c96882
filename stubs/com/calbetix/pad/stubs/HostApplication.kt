/*
 * The Application that the Robolectric runs (tests and the start command) give the app, set in
 * robolectric.properties: the manifest's default Application plus the keystore stand-in.
 */
package com.calbetix.pad.stubs

import android.app.Application

class HostApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
