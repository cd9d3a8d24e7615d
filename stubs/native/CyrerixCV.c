/*
 * Stand-in for the vendor's native vision library libCyrerixCV (not to be had). CyrerixAR only
 * loads it; the Java side calls nothing in it, so it holds nothing.
 */
