/*
 * Empty device-admin receiver; inherited DeviceAdminReceiver behaviour applies unchanged.
 */
package family.blossom.tv;

import android.app.admin.DeviceAdminReceiver;

public final class KioskAdmin extends DeviceAdminReceiver { }
