/*
 * Enumerates the two categories that a Look's kind field can take.
 */
package app.jalvenex.engine.model

enum class LookKind { FILM, GRADE }
