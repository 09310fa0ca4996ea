package com.beldavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.selsaro.FoodBeverage.MainActivity;
import com.selsaro.tfoodhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	private static String receive(DatagramSocket socket) throws Exception {
		// 64 bytes holds "tel:" plus a phone number; a longer datagram would be cut.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	private static void idleUntil(View listen, boolean enabled) throws InterruptedException {
		// Polls up to 250 × 20 ms = 5 s, idling the main looper so the listening thread's messages
		// are handled.
		for (int i = 0; i < 250 && listen.isEnabled() != enabled; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(enabled, listen.isEnabled());
	}

	@Test
	public void ringingCallSendsTheNumberThreeTimesByUdp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View listen = main.findViewById(R.id.listen_btn);
		listen.performClick();
		Intent intent = shadowOf(app).getNextStartedService();

		// Bound before the service starts so no packet is missed. The port must be the one the
		// service sends to.
		try (DatagramSocket socket = new DatagramSocket(53526, InetAddress.getByName("127.0.0.1"))) {
			ServiceController<ListenIncomingService> service = Robolectric.buildService(ListenIncomingService.class, intent)
					.create().startCommand(0, 1);
			// The button is disabled once the listening thread reports its start (200342).
			idleUntil(listen, false);
			// Waits for UdpHelper's send thread, so the ring below is not raised before anything
			// can send.
			for (int i = 0; i < 250 && UdpHelper.getSendThreadHandler() == null; i++) {
				Thread.sleep(20);
			}
			TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
			socket.setSoTimeout(500);
			try {
				// An idle call state must send nothing within 500 ms.
				fail("idle sent " + receive(socket));
			} catch (SocketTimeoutException expected) {
			}

			long start = System.currentTimeMillis();
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800001111");
			socket.setSoTimeout(8000);
			for (int i = 0; i < 3; i++) {
				assertEquals("tel:13800001111", receive(socket));
			}
			// The three sends must not go out together; they span at least 4.5 s.
			assertTrue(System.currentTimeMillis() - start >= 4500);

			service.destroy();
			idleUntil(listen, true);
			// Destroying the service ends the send thread and re-enables the button (200341).
			assertNull(UdpHelper.getSendThreadHandler());
		}
	}
}
