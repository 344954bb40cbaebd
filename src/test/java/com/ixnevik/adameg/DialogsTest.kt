/*
 * Shows the permission and account-cancel dialogs on a bare Robolectric activity, each in both of
 * its modes, and checks the text each mode puts in its views and that every button tap dismisses
 * the dialog. Listener callbacks append to the shared calls list, so each test's last assertion
 * shows which taps reached a listener and in what order. A tap on a dialog with no listener set
 * must add nothing to the list.
 */
package com.ixnevik.adameg

import android.app.Activity
import android.widget.TextView
import com.hbht.music.haiqu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Holds callback names in the order they fire; JUnit builds a new test instance for each test,
     * so the list starts empty every time.
     */
    private val calls = mutableListOf<String>()

    private fun BaseDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks the view and then asserts that the dialog closed, so every tap checks dismissal as
     * well as any callback.
     */
    private fun BaseDialog.tap(id: Int) {
        findViewById<TextView>(id).performClick()
        assertFalse(isShowing)
    }

    @Test
    fun audioPermissionDialog() {
        val dialog = AudioPermissionDialog(activity, 0)
        dialog.setOnSelectButtonListener(object : AudioPermissionDialog.OnSelectQuitListener {
            override fun sure() { calls += "sure" }
        })
        dialog.show()
        assertEquals("用于读取和写入本地音频文件，请开启权限", dialog.text(R.id.ujlga_gufxv_dgiox))
        // The mode 0 window is 80 percent of the display width, truncated to an int; for example,
        // a 320-pixel-wide display gives 256.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.8f).toInt(), dialog.window!!.attributes.width)
        dialog.tap(R.id.rtitr_aluncp_ddfmc_jiqu)

        // This dialog has no listener, so its tap only dismisses it and calls still holds the
        // single entry from the first dialog.
        val other = AudioPermissionDialog(activity, 1).apply { show() }
        assertEquals(activity.getString(R.string.audio_permission_message), other.text(R.id.ujlga_gufxv_dgiox))
        other.tap(R.id.pouq_fipy_oevvnn)
        assertEquals(listOf("sure"), calls)
    }

    @Test
    fun storagePermissionDialog() {
        val listener = object : StoragePermissionDialog.OnSelectQuitListener {
            override fun sure() { calls += "sure" }
            override fun cancel() { calls += "cancel" }
        }
        // Mode 1 shows fixed denied-permission texts, while mode 0 reads its message from string
        // resources.
        val denied = StoragePermissionDialog(activity, 1).apply { setOnSelectButtonListener(listener); show() }
        assertEquals("无法使用存储权限", denied.text(R.id.vuyqc_ddtriw_yzuxk))
        assertEquals("在【设置】>【应用程序】>【海趣音乐】>【权限】>【存储】中启用存储权限", denied.text(R.id.hhp_qnmypt_hepib))
        denied.tap(R.id.pouq_fipy_oevvnn)

        val other = StoragePermissionDialog(activity, 0).apply { setOnSelectButtonListener(listener); show() }
        assertEquals(activity.getString(R.string.storage_permission_message), other.text(R.id.hhp_qnmypt_hepib))
        other.tap(R.id.rtitr_aluncp_ddfmc_jiqu)
        assertEquals(listOf("sure", "cancel"), calls)
    }

    @Test
    fun cancelAccountDialog() {
        // Mode 1 is the confirmation step: its confirm button carries the checked text, and its
        // tap must reach onClickAgree.
        val final = CancelAccountDialog(activity, 1)
        final.setSurekListen(object : CancelAccountDialog.OnClickListen {
            override fun onClickAgree() { calls += "agree" }
        })
        final.show()
        assertEquals("确认注销", final.text(R.id.qjk_xmjrrdp_oierfp))
        assertEquals("确定", final.text(R.id.tcs_aojmj_xqwyrxa_trqehys))
        final.tap(R.id.tcs_aojmj_xqwyrxa_trqehys)

        val first = CancelAccountDialog(activity, 0).apply { show() }
        assertEquals("注销提示", first.text(R.id.qjk_xmjrrdp_oierfp))
        assertEquals("注销账号是不可恢复的操作，操作之前请确认与账号相关的服务均可进行妥善处理", first.text(R.id.ujlga_gufxv_dgiox))
        first.tap(R.id.ivcwx_bpedhn_ftxout_niddm)
        assertEquals(listOf("agree"), calls)
    }
}
