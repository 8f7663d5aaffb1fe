/*
 * Contract for handlers that report whether they apply and produce an optional result for a given
 * line.
 */
package io.toro.martini.ide;

import java.util.Optional;

interface DeclarationHandler {

  boolean supports();

  Optional<DeclarationHandlerResult> update(Line line);
}
