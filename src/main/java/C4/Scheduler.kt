package C4

typealias Scheduler = io.reactivex.Scheduler
