// Stand-in for react-native-svg, a React Native plug-in of the JS UI not served here: no modules, no views.
package com.horcrux.svg

class SvgPackage : reactnative.EmptyReactPackage()
