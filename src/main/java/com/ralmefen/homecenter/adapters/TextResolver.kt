/*
 * Turns a string resource id into its displayed text.
 */
package com.ralmefen.homecenter.adapters

interface TextResolver {
    fun resolve(stringResourceId : Int) : String
}
