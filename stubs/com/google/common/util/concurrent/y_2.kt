// Stand-in for a type that the served Guava does not have: the plainest one that compiles.
package com.google.common.util.concurrent

interface y_2
