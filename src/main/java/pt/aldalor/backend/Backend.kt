package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

/**
 * The data layer: the local database and the back-office requests that fill it. The context
 * carries the app's language.
 */
class Backend(context: Context, preferences: SharedPreferences) {
    val database: DBHelper = DBHelper.getHelper(context, preferences)
    val backOffice = BackOffice(context, preferences, database)
}
