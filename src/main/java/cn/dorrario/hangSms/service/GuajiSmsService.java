/*
 * Keeps a call-state listener registered with the telephony system for as long as the service
 * runs. onStartCommand creates the CallListener once and registers it, and onDestroy unregisters
 * it with LISTEN_NONE before clearing both fields, so the listener and TelephonyManager fields are
 * shared between those two callbacks.
 */
package cn.dorrario.hangSms.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.dorrario.hangSms.phone.CallListener;
import cn.dorrario.hangSms.util.ContextUtil;

public class GuajiSmsService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service works only through start requests.
		return null;
	}

	CallListener calllistener;
	TelephonyManager tManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = ContextUtil.getInstance();
		System.out.println("GuajiSmsService  启动");

		// Reused on repeated starts so each registration and the later unregistration act on the
		// same listener object.
		if (calllistener == null) calllistener = new CallListener(context);
		tManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		// One listener, for call-state changes only; a repeated start registers it again in place.
		tManager.listen(calllistener, PhoneStateListener.LISTEN_CALL_STATE);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (calllistener != null) {
			// Guarded because tManager is unset if the service is destroyed before any start.
			if (tManager != null) tManager.listen(calllistener, PhoneStateListener.LISTEN_NONE);
			calllistener = null;
		}
		if (tManager != null) {
			tManager = null;
		}
		super.onDestroy();
	}

}
