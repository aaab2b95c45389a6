/* Stand-in for the engine's runtime (not the engine): a condition of an extension. */
package Conditions;

public class CCndExtension {
}
