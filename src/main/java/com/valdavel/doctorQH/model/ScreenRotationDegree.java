/*
 * The four right-angle screen rotations, from 0 to 270 degrees.
 */
package com.valdavel.doctorQH.model;

public enum ScreenRotationDegree {
    D_0, D_90, D_180, D_270
}
