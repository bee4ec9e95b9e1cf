package f0

typealias VerifyException = com.google.common.base.VerifyException
