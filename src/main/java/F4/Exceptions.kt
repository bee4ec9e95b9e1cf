package F4

typealias CompositeException = io.reactivex.exceptions.CompositeException

typealias MissingBackpressureException = io.reactivex.exceptions.MissingBackpressureException

typealias OnErrorNotImplementedException = io.reactivex.exceptions.OnErrorNotImplementedException

typealias UndeliverableException = io.reactivex.exceptions.UndeliverableException
