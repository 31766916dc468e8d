// Stand-in for the React Native / Expo host (which cannot run here): only what this project calls.
package expo.modules.kotlin.records

/** A class filled from a JS object, one @Field property per key; it needs a no-argument constructor. */
interface Record
