// Stand-in for the IDE's user data holders (no caller here stores user data).
package com.intellij.openapi.util

/**
 * This is empty, unlike the IDE's, which has getUserData and putUserData.
 */
interface UserDataHolder

open class UserDataHolderBase : UserDataHolder
