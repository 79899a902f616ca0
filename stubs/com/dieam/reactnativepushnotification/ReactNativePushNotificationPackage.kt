// Stand-in for react-native-push-notification, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.dieam.reactnativepushnotification

class ReactNativePushNotificationPackage : reactnative.EmptyReactPackage()
