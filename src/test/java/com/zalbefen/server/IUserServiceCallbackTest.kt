/*
 * Sends each callback through the AIDL proxy onto a local stub and checks the recorded arguments.
 * This confirms that what the proxy writes into the parcel and what the stub reads back line up
 * for the binder, token, error code and message.
 */
package com.zalbefen.server

import android.os.Binder
import android.os.IBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IUserServiceCallbackTest {
    private val calls = mutableListOf<List<Any?>>()
    private val stub = object : IUserServiceCallback.Stub() {
        override fun onServiceConnected(service: IBinder?, verificationToken: String?) {
            calls += listOf("connected", service, verificationToken)
        }
        override fun onServiceDisconnected() {
            calls += listOf("disconnected")
        }
        override fun onServiceStartFailed(error: Int, message: String?) {
            calls += listOf("failed", error, message)
        }
    }

    @Test
    fun callsCrossProxyToStubIntact() {
        val proxy = IUserServiceCallback.Stub.Proxy(stub)
        val service = Binder()
        proxy.onServiceConnected(service, "token-1")
        proxy.onServiceDisconnected()
        proxy.onServiceStartFailed(7, "no root")
        assertEquals(
            listOf(listOf("connected", service, "token-1"), listOf("disconnected"), listOf("failed", 7, "no root")),
            calls
        )
        // asInterface on a binder from the same process hands back the stub itself instead of a
        // proxy.
        assertSame(stub, IUserServiceCallback.Stub.asInterface(stub))
    }
}
