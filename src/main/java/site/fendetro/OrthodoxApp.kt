/*
 * Defines an empty Application subclass that keeps all the platform's default behavior.
 */
package site.fendetro

import android.app.Application

class OrthodoxApp : Application()
