package W4

typealias ExceptionHelper = io.reactivex.internal.util.ExceptionHelper
