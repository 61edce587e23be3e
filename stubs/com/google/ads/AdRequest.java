// Stand-in for AdMob's AdRequest (an ad service this project must not reach): an empty request.
package com.google.ads;

public class AdRequest {
}
