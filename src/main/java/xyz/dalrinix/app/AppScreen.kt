/*
 * Lists the four screens the app's single UI state can show.
 */
package xyz.dalrinix.app

enum class AppScreen { APP, HOME, STORE, DOWNLOADS }
