/* Stand-in for libHvSob, the helper library loaded before libHvTracker (TrackerManager, ObjectTrackView,
 * ObjectTrackView2). No Java class declares natives in it; it holds the patch difference the stand-in tracker
 * (libHvTracker) searches with, and is loaded by name only. */

/* Sum of absolute differences between two 8-bit luminance patches of the same size. */
long hv_sob_difference(const unsigned char *a, const unsigned char *b, int count) {
    long sum = 0;
    for (int i = 0; i < count; i++) sum += a[i] > b[i] ? a[i] - b[i] : b[i] - a[i];
    return sum;
}
