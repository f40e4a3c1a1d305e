package com.norvino.app.admin

import android.app.admin.DeviceAdminReceiver

/**
 * Récepteur Device Admin de NORVINO, recherché par `NorvinoAdmin` ; le système fait le travail.
 */
class NorvinoDeviceAdminReceiver : DeviceAdminReceiver()
