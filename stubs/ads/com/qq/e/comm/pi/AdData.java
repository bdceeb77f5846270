// Stand-in for the GDT ad SDK: what a native express view is bound to.
package com.qq.e.comm.pi;

public interface AdData {
    /** 1 is image and text; 2, a video, the stand-in never gives. */
    int getAdPatternType();
}
