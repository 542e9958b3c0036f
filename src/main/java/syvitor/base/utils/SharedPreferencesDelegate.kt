/*
 * Backs a Kotlin property with one key in a private SharedPreferences file and picks the typed
 * getter or putter from a runtime type. Reads switch on defaultValue and writes switch on the new
 * value, and both accept only Int, Float, Long, Boolean and String.
 */
package syvitor.base.utils

import android.content.Context
import android.content.SharedPreferences

import kotlin.LazyThreadSafetyMode
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 通用的 SharedPreferences 委托类
 */
class SharedPreferencesDelegate<T>(
    // 上下文：因为需要用到SharedPreferences数据存储，所以需要传入该参数
    private val context: Context,
    // SharedPreferences 的文件名：指用来存储SharedPreferences数据的文件名称
    private val fileName: String,
    // 存储在 SharedPreferences 中的键：因为SharedPreferences数据存储是采用键值对的格式进行数据存储
    private val key: String,
    // 默认值：因为有时某一个数据可能会一直都没有变化，而一些函数会涉及到根据数据的变化做出一些相对应的修改操作，因此给数据设置一个初始默认值；另外：假如取值的时候取不到，那么也可能会给默认值（具体是否采用默认值，需要取决于取值方法）
    private val defaultValue: T
) : ReadWriteProperty<Any?, T> {

    // SharedPreferences 的懒加载实例
    private val sp: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
        // Opened on first access, so the file is not touched until the property is first read or
        // written.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /**
     * A key stored under a different type than defaultValue makes the typed getter throw, so each
     * key must keep one type.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is Int -> sp.getInt(key, defaultValue) as T
            is Float -> sp.getFloat(key, defaultValue) as T
            is Long -> sp.getLong(key, defaultValue) as T
            is Boolean -> sp.getBoolean(key, defaultValue) as T
            is String -> sp.getString(key, defaultValue) as T
            else -> throw IllegalStateException("Unknown type")
        }
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = sp.edit()
        // A null value matches no branch and throws, so a nullable String property cannot be
        // cleared through this delegate.
        when (value) {
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalStateException("Unknown type")
        }
        editor.apply()
    }
}
