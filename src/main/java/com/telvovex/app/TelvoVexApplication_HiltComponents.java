/*
 * Declares the app's dependency-injection component tree as nested Dagger subcomponents under one
 * root component, SingletonC. Parent–child links are made by small modules whose subcomponents
 * attribute names a child and whose single @Binds method exposes that child's Builder under the
 * matching Hilt builder interface. SingletonC owns ActivityRetainedC and ServiceC,
 * ActivityRetainedC owns ActivityC and ViewModelC, ActivityC owns FragmentC and ViewC, and
 * FragmentC owns ViewWithFragmentC. A child sees all of its ancestors' bindings, so the database
 * and repository modules on the root reach every scope.
 */
package com.telvovex.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.telvovex.app.data.worker.TranscriptionWorkerFactory;
import com.telvovex.app.di.DatabaseModule;
import com.telvovex.app.di.RepositoryModule;
import com.telvovex.app.presentation.screens.account.AccountViewModel_HiltModules;
import com.telvovex.app.presentation.screens.bindphone.BindPhoneViewModel_HiltModules;
import com.telvovex.app.presentation.screens.complaint.ComplaintViewModel_HiltModules;
import com.telvovex.app.presentation.screens.detail.RecordingDetailViewModel_HiltModules;
import com.telvovex.app.presentation.screens.device.DeviceManageViewModel_HiltModules;
import com.telvovex.app.presentation.screens.home.HomeViewModel_HiltModules;
import com.telvovex.app.presentation.screens.hotword.HotwordViewModel_HiltModules;
import com.telvovex.app.presentation.screens.notification.NotificationViewModel_HiltModules;
import com.telvovex.app.presentation.screens.settings.SettingsViewModel_HiltModules;
import com.telvovex.app.presentation.screens.settings.TemplateEditViewModel_HiltModules;
import com.telvovex.app.presentation.screens.settings.TemplateManageViewModel_HiltModules;
import com.telvovex.app.presentation.screens.task.TranscribeTaskListViewModel_HiltModules;
import com.telvovex.app.presentation.screens.wifi.WiFiTransferViewModel_HiltModules;
import com.telvovex.app.presentation.viewmodel.AuthViewModel_HiltModules;
import com.telvovex.app.presentation.viewmodel.DeviceViewModel_HiltModules;
import com.telvovex.app.push.PushNavigationViewModel_HiltModules;
import com.telvovex.app.wxapi.WXEntryActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Holder for the nested component and module types only.
 */
public final class TelvoVexApplication_HiltComponents {
  /**
   * The private constructor means the holder itself is never instantiated.
   */
  private TelvoVexApplication_HiltComponents() {
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Leaf component with no modules of its own, so it can only supply what FragmentC and that
   * component's ancestors provide.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed on ActivityC, this module makes FragmentC a child of the activity component and
   * binds its Builder to FragmentComponentBuilder.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Fragment-level component. The entry points it implements let fragments fetch default view
   * model factories and the builder for view-with-fragment components.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Installed on ActivityC, this module makes ViewC a child of the activity component, not of a
   * fragment, so views built from it do not see fragment bindings.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * View component with no modules, limited to bindings from ActivityC and above.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each of the 16 view models listed here has a BindsModule on this component and a KeyModule on
   * ActivityRetainedC. A view model added to one list without the other is not wired on both
   * sides. The HiltViewModelFactory module sits alongside them here.
   */
  @Subcomponent(
      modules = {
          AccountViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          BindPhoneViewModel_HiltModules.BindsModule.class,
          ComplaintViewModel_HiltModules.BindsModule.class,
          DeviceManageViewModel_HiltModules.BindsModule.class,
          DeviceViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          HotwordViewModel_HiltModules.BindsModule.class,
          NotificationViewModel_HiltModules.BindsModule.class,
          PushNavigationViewModel_HiltModules.BindsModule.class,
          RecordingDetailViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          TemplateEditViewModel_HiltModules.BindsModule.class,
          TemplateManageViewModel_HiltModules.BindsModule.class,
          TranscribeTaskListViewModel_HiltModules.BindsModule.class,
          WiFiTransferViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // Builder interface that ViewModelCBuilderModule binds to ViewModelComponentBuilder.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Activity component. Because it implements the MainActivity and WXEntryActivity injector
   * interfaces, every dependency those activities receive must be bound here or in
   * ActivityRetainedC or SingletonC.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          HiltWrapper_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      WXEntryActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed on ActivityRetainedC, this module makes ActivityC its child, so each activity
   * component is created beneath a retained component.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Also installed on ActivityRetainedC, this module makes ViewModelC a sibling of ActivityC
   * rather than its child. View models therefore cannot reach activity-level bindings.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * The retained component holds the two builder modules, one KeyModule for each of the same 16
   * view models listed on ViewModelC, and the retained-lifecycle module. Its entry points expose
   * the activity component builder and the retained lifecycle.
   */
  @Subcomponent(
      modules = {
          ViewModelCBuilderModule.class,
          ActivityCBuilderModule.class,
          AccountViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          BindPhoneViewModel_HiltModules.KeyModule.class,
          ComplaintViewModel_HiltModules.KeyModule.class,
          DeviceManageViewModel_HiltModules.KeyModule.class,
          DeviceViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          HotwordViewModel_HiltModules.KeyModule.class,
          NotificationViewModel_HiltModules.KeyModule.class,
          PushNavigationViewModel_HiltModules.KeyModule.class,
          RecordingDetailViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          TemplateEditViewModel_HiltModules.KeyModule.class,
          TemplateManageViewModel_HiltModules.KeyModule.class,
          TranscribeTaskListViewModel_HiltModules.KeyModule.class,
          WiFiTransferViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service component with no modules, so services injected through it see only singleton
   * bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Installed on SingletonC, this module makes ActivityRetainedC a direct child of the root.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed on SingletonC, this module makes ServiceC the root's other direct child.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          DatabaseModule.class,
          RepositoryModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements TelvoVexApplication_GeneratedInjector,
      TranscriptionWorkerFactory.TranscriptionWorkerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent, GeneratedComponent {
  }
}
