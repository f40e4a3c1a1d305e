// Stand-in for Expo's marker of records converted without reflection.
package expo.modules.kotlin.types

annotation class OptimizedRecord
