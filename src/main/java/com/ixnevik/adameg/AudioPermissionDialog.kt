/*
 * Shows a permission prompt dialog. Its init hook fills a frame layout through loadNative, swaps
 * the message text when the type is 0, and wires two buttons. The confirm button calls the
 * listener's sure() and then dismisses, while the other button only dismisses, so the caller hears
 * only about acceptance.
 */
package com.ixnevik.adameg

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.app.ext.loadNative
import com.hbht.music.haiqu.R

class AudioPermissionDialog(context: Context, type: Int) : BaseDialog(context) {
    var listener: OnSelectQuitListener? = null
    var tcontext: Context? = null
    /**
     * Only the value 0 replaces the message with the local-audio read/write explanation; any other
     * value keeps the layout's own text.
     */
    var ttype = type;
    private val contentViewId = R.layout.vjrfete_yamex_tljeao;

    interface OnSelectQuitListener {
        fun sure()
    }

    init {
        this.tcontext = context
    }

    override fun init() {
        // The cast throws ClassCastException unless the dialog was built with an Activity context.
        loadNative(tcontext as Activity, findViewById<FrameLayout>(R.id.yueg_jioqd_zslkqgn_rxmqsnm), 1)
        if (ttype == 0) {
            findViewById<TextView>(R.id.ujlga_gufxv_dgiox).text = "用于读取和写入本地音频文件，请开启权限"
        }

        findViewById<TextView>(R.id.rtitr_aluncp_ddfmc_jiqu).setOnClickListener {
            listener?.sure()
            // sure() runs before dismiss(). With no listener set, the click still closes the
            // dialog.
            dismiss()
        }
        findViewById<TextView>(R.id.pouq_fipy_oevvnn).setOnClickListener {
            dismiss()
        }
    }


    fun setOnSelectButtonListener(listener: OnSelectQuitListener?) {
        this.listener = listener
    }

    override fun setEnterAnim(): Void? {
        return null
    }

    override fun setExitAnim(): Void? {
        return null
    }

    override fun getContentViewId(): Int {
        return contentViewId
    }

    override fun setWidthScale(): Float {
        return 0.8f
    }
}
