/*
 * Click handler that shows a camera-permission notice over the owner's activity and then requests
 * the CAMERA runtime permission through AndPermission. The granted and denied branches both
 * dismiss the notice, so it never outlives the request. Only the granted branch launches the scan
 * activity, through the owner's scanQrCourier launcher.
 */
package com.evsatro.runfast.ui.dialog

import android.content.Intent
import android.view.View

import com.evsatro.runfast.pop.PermissionNotifyPop
import com.evsatro.runfast.pop.PermissionNotifyType
import com.evsatro.runfast.ui.scan.ScanQrCourierActivity
import com.yanzhenjie.permission.AndPermission

internal class CameraPermissionAction(
    private val owner: SendOrderDialog
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The notice is shown before the request starts, so it is already on screen while the
        // permission prompt is pending.
        PermissionNotifyPop.show(owner.requireActivity(), PermissionNotifyType.CAMERA)
        AndPermission.with(owner)
            .runtime()
            .permission(android.Manifest.permission.CAMERA)
            .onGranted { list ->
                PermissionNotifyPop.dismiss()
                // The scan screen opens only after camera access is granted; its scan_token comes
                // back to the owner.
                owner.scanQrCourier.launch(
                    Intent(
                        owner.requireContext(),
                        ScanQrCourierActivity::class.java
                    )
                )
            }
            .onDenied { list ->
                PermissionNotifyPop.dismiss()
            }
            .start()
    }
}
