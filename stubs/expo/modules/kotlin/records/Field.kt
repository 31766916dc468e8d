// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.records

/** Marks a Record property that JS fills by its name; it lands on the backing field. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
