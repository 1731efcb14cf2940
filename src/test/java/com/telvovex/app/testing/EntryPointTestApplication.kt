/*
 * Stands in for Hilt's generated component tree, built by hand. generatedComponent hands out one
 * object that serves both the worker entry point and the builder for the retained component. The
 * retained component builds the one activity component, and that component injects
 * WXEntryActivity. Tests must assign both lateinit fields before any entry point or injection
 * reads them, or the read throws UninitializedPropertyAccessException. Every builder ignores its
 * argument, so all activities share the same components.
 */
package com.telvovex.app.testing

import android.app.Activity
import android.app.Application
import com.telvovex.app.data.repository.TranscriptionRepository
import com.telvovex.app.data.wechat.WeChatAuthManager
import com.telvovex.app.data.worker.TranscriptionWorkerFactory
import com.telvovex.app.wxapi.WXEntryActivity
import com.telvovex.app.wxapi.WXEntryActivity_GeneratedInjector
import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager

/**
 * Application for Robolectric tests of classes that reach Hilt through entry points while the app's
 * own Hilt graph is not part of the test: it answers those entry points with the objects a test
 * puts here (the repository the workers fetch, the WeChat auth manager injected into
 * WXEntryActivity).
 */
open class EntryPointTestApplication : Application(), GeneratedComponentManager<Any> {
    lateinit var transcriptionRepository: TranscriptionRepository
    lateinit var weChatAuthManager: WeChatAuthManager

    private val activityComponent = object : ActivityComponent, GeneratedComponent, WXEntryActivity_GeneratedInjector {
        override fun injectWXEntryActivity(activity: WXEntryActivity) {
            // The field is read when injection runs, so a test may assign it any time before the
            // activity is created.
            activity.weChatAuthManager = weChatAuthManager
        }
    }

    private val retainedComponent = object : ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        // One retained lifecycle serves every activity for the application's life.
        private val lifecycle = RetainedLifecycleImpl()

        override fun activityComponentBuilder(): ActivityComponentBuilder = object : ActivityComponentBuilder {
            // The activity is ignored; build always returns the shared component.
            override fun activity(activity: Activity): ActivityComponentBuilder = this
            override fun build(): ActivityComponent = activityComponent
        }

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle = lifecycle
    }

    /**
     * Typed Any to match GeneratedComponentManager<Any>; callers cast it to the entry point they
     * ask for.
     */
    private val component: Any = object : GeneratedComponent,
        TranscriptionWorkerFactory.TranscriptionWorkerEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
        // The qualified this reaches the application's field; an unqualified name would resolve to
        // this same method and recurse forever.
        override fun transcriptionRepository(): TranscriptionRepository = this@EntryPointTestApplication.transcriptionRepository

        override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = object : ActivityRetainedComponentBuilder {
            // The holder is ignored, so no SavedStateHandle reaches the retained component.
            override fun savedStateHandleHolder(holder: SavedStateHandleHolder): ActivityRetainedComponentBuilder = this
            override fun build(): ActivityRetainedComponent = retainedComponent
        }
    }

    override fun generatedComponent(): Any = component
}
