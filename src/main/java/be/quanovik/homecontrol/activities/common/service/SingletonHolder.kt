/*
 * Lazily builds a single instance from a creator function using double-checked locking. The
 * argument matters only on the first call that creates the instance; after that the creator is
 * dropped and later arguments are ignored.
 */
package be.quanovik.homecontrol.activities.common.service

open class SingletonHolder<out T: Any, in A>(creator:(A)-> T ) {
    private var creator:((A)->T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T{
        val i = instance
        if ( i != null){
            return i
        }
        return synchronized(this){
            val i2 = instance
            if (i2 != null){
                return i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                return created
            }
        }
    }
}
