/*
 * Abstracts how the module's own folder is found; with one abstract method, it can be given as a
 * lambda.
 */
package cz.jalmenex.ncc.army;

public interface IWarPathResolver {

    String ResolveWarPath();
}
