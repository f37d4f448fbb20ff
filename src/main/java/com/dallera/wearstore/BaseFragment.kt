/*
 * Gives fragments the same scroll hook as the activity base: the root scroll view regains focus
 * after resume, and motion events passed in go to ViewUtils.handleVerticalScroll.
 */
package com.dallera.wearstore

import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    abstract fun getRootScrollView(): NestedScrollView?

    /**
     * 统一处理转发来的滚动事件。
     */
    fun onPowerScroll(event: MotionEvent): Boolean {
        // Without a scroll view the event is reported as unhandled.
        val scrollView = getRootScrollView() ?: return false
        return ViewUtils.handleVerticalScroll(event, scrollView)
    }

    override fun onResume() {
        super.onResume()
        getRootScrollView()?.apply {
            post { requestFocus() }
        }
    }
}
