/*
 * Gives activities one scroll hook: a subclass names its root NestedScrollView, which is refocused
 * after each resume and gets first claim on generic motion events through
 * ViewUtils.handleVerticalScroll.
 */
package com.dallera.wearstore

import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getRootScrollView(): NestedScrollView?

    override fun onResume() {
        super.onResume()
        // 恢复时申请一次焦点
        getRootScrollView()?.apply {
            post { requestFocus() }
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // A null view or a false result falls back to the default handling.
        if (getRootScrollView()?.let { ViewUtils.handleVerticalScroll(event, it) } == true) return true
        return super.onGenericMotionEvent(event)
    }
}
