// Stand-in for Lottie's composition (a library class of the hooked host app), the captured field type the bar hooks look for.
package com.airbnb.lottie;

public class LottieComposition {}
