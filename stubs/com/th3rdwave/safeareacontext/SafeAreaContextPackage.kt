// Stand-in for react-native-safe-area-context, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.th3rdwave.safeareacontext

class SafeAreaContextPackage : reactnative.EmptyReactPackage()
