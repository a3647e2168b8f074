package unnamed

import android.os.Binder

/** Hands an in-process client that binds the service itself. */
class AngelaMihomoBinder(val service: ServiceApi) : Binder()
