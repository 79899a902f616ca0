/*
 * Hosts scene widget configuration: after the base setup it shows the layout, records the current
 * widget id, then places a SceneSelectFragment in the fragment container.
 */
package com.ralmefen.homecenter.widgets.scene.ui

import android.os.Bundle

import com.ralmefen.homecenter.R
import com.ralmefen.homecenter.widgets.base.BaseWidgetConfigurationActivity

class WidgetSceneConfigurationActivity : BaseWidgetConfigurationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configuration_widget)
        initIdOfCurrentWidget()
        showSceneSelectFragment()
    }

    private fun showSceneSelectFragment() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, SceneSelectFragment())
            // The back-stack entry is tagged with the fragment's KClass string, so Back pops this
            // replace.
            addToBackStack(SceneSelectFragment::class.toString())
        }.commit()
    }

}
