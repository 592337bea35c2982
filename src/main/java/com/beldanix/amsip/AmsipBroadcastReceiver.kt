/*
 * Acts as a watchdog for the SIP service. Each broadcast it receives asks GatewayManager whether
 * the gateway is reachable. From the callback, it makes sure AmsipService is running and that SIP
 * registration matches the gateway's availability.
 */
package com.beldanix.amsip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import be.quanovik.homecontrol.R
import be.quanovik.homecontrol.activities.common.service.OngoingNotificationHandler
import be.quanovik.homecontrol.nacs.gateway.GatewayAPI
import be.quanovik.homecontrol.nacs.gateway.GatewayManager
import be.quanovik.homecontrol.nacs.utils.RegistrationStatus
import be.quanovik.homecontrol.utils.log.NikoLog

import com.beldanix.vbyantisip.AmSipManager
import com.beldanix.vbyantisip.AmsipService

class AmsipBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        NikoLog.d("AmsipBroadcastReceiver", "AmsipService-watchdog pulse")
        context?.let{
            it.applicationContext?.let{ applicationContext ->
                GatewayManager.getInstance(applicationContext).checkGatewayAvailable(
                    object: GatewayAPI.GatewayAvailableListener{
                        override fun onGatewayAvailable(available: Boolean) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The service is started whatever the availability result. On O
                                // and later it is started as a foreground service.
                                applicationContext.startForegroundService(Intent(applicationContext,AmsipService::class.java))
                            } else {
                                applicationContext.startService(Intent(applicationContext,AmsipService::class.java)) }
                            // If the service instance does not exist yet, status is null and is
                            // treated as not registered.
                            val status = AmsipService.getService()?.status
                            // Registration restarts only when the gateway is reachable and no
                            // attempt is in progress or finished. Setting Initialising before init
                            // stops a later pulse from passing this check while the attempt runs.
                            if (available && status != RegistrationStatus.Connected && status != RegistrationStatus.Connecting && status != RegistrationStatus.Initialising) {
                                AmSipManager.getInstance(applicationContext).apply{
                                    setStatus(RegistrationStatus.Initialising)
                                    init()
                                }
                            } else if(!available) {
                                // When the gateway is unreachable, the persistent notification
                                // shows the SIP error text and the status is reset to Unknown. The
                                // next pulse that finds the gateway available will then initialise
                                // again.
                                OngoingNotificationHandler.getInstance(applicationContext).setNotificationText(applicationContext.getString(R.string.nacs_sip_error))
                                AmSipManager.getInstance(applicationContext).setStatus(RegistrationStatus.Unknown)
                            }
                        }
                    }
                )
            }
        }
    }

}
