/* Stand-in for the nullness annotation this plug-in's code is marked with. */
package org.jetbrains.annotations;

public @interface NotNull {
}
