/* Stand-in for the engine's runtime (not the engine): what an object is created with. */
package RunLoop;

public class CCreateObjectInfo {
}
