package J4

typealias ObjectChecks = io.reactivex.internal.functions.ObjectHelper
