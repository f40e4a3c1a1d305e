// Stand-in for Expo's records: a class whose @Field properties cross to JS.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Field
