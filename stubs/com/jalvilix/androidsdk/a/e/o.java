/*
 * Stand-in for the media engine's discontinuity notice, which is not served: the type the info
 * listener takes.
 */
package com.jalvilix.androidsdk.a.e;

public class o {
}
