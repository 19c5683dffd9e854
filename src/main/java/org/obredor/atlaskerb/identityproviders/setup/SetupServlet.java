/*
 * Serves the admin identity provider setup wizard. GET renders the wizard page. POST takes a JSON
 * command from the data parameter, dispatches it by its action name to the matching IdpActions
 * method, and writes the IdpActionResult back as JSON with that result's HTTP status. service runs
 * first for every request: when a data parameter is present it demands a WebSudo session and
 * answers with a 401 JSON body if that fails, so doPost never runs for such a request.
 */
package org.obredor.atlaskerb.identityproviders.setup;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Function;
import static io.vavr.API.Match;

import com.atlassian.sal.api.websudo.WebSudoSessionException;

import io.vavr.collection.HashMap;
import io.vavr.control.Try;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.setup.IdpActions.LegalActions;

public class SetupServlet extends RequireAdminServlet {


  private final IdpActions idpActions;

  @Inject
  public SetupServlet(final IdpActions idpActions, final RequireAdminServletDependencyBucket requireAdminServletDependencyBucket) {
    super(requireAdminServletDependencyBucket);
    this.idpActions = idpActions;
  }


  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    resp.setContentType("text/html");
    resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
    getTemplateRenderer().render("templates/setup/idp-setup-wizard.vm", newModel(req), resp.getWriter());
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    super.doPost(request, response);
    // Missing or unparseable data yields an empty JSON object instead of an exception.
    final JSONObject actionObject = Try.of(() -> new JSONObject(request.getParameter("data"))).getOrElse(JSONObject::new);
    // Each case compares the action string with a LegalActions name, and the chosen handler is
    // applied to the request and the parsed command. A name with no matching case falls to
    // _undefined.
    final IdpActionResult actionResult = Match(actionObject.getString("action"))
            .of(
                    Case($(IdpActions.LegalActions.GET_STATIC_DATA.name()), Function(idpActions::getStaticData)),
                    Case($(LegalActions.OIDC_CREATE.name()), Function(idpActions::oidcCreate)),
                    Case($(LegalActions.OIDC_SCOPES_SUPPORTED.name()), Function(idpActions::oidcScopesSupported)),
                    Case($(LegalActions.SAML_CREATE.name()), Function(idpActions::samlCreate)),
                    Case($(LegalActions.SAML_IMPORT_METADATA_FROM_PASTE.name()), Function(idpActions::samlImportMetadataFromPaste)),
                    Case($(LegalActions.SAML_IMPORT_METADATA_FROM_URL.name()), Function(idpActions::samlImportMetadataFromUrl)),
                    Case($(LegalActions.SAML_IMPORT_METADATA_FROM_SELF_SIGNED_URL.name()), Function(idpActions::samlImportMetadataFromSelfSignedUrl)),
                    Case($(LegalActions.IDP_ID.name()), Function(idpActions::idpId)),
                    Case($(LegalActions.STORE_DRAFT.name()), Function(idpActions::storeDraft)),
                    Case($(LegalActions.LOAD_DRAFT.name()), Function(idpActions::loadDraft)),
                    Case($(LegalActions.DELETE_DRAFT.name()), Function(idpActions::deleteDraft)),
                    Case($(), () -> Function(idpActions::_undefined))
            ).apply(request, actionObject);

    // Status, content type and encoding are set before the body is written, so they are in place
    // before the response is committed.
    response.setStatus(actionResult.getHttpCode());
    response.setContentType("application/json");
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    response.getWriter().print(actionResult.toJsonObjectString());
    response.getWriter().flush();
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String data = request.getParameter("data");
    // Only requests that carry a data parameter, which is how wizard commands arrive, go through
    // the WebSudo check; requests without it skip the check here.
    if (data != null) {
      try {
        webSudoManager.willExecuteWebSudoRequest(request);
      } catch (WebSudoSessionException wes) {
        // When the WebSudo session has timed out, the client gets a 401 JSON body. The early
        // return skips super.service, so the action is never dispatched.
        final IdpActionResult actionResult = new IdpActionResult(
                false,
                "WebSudo has timed out",
                HashMap.of("Error", "Websudo timed out"),
                401);
        response.setStatus(401);
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getOutputStream().print(actionResult.toJsonObjectString());
        response.getOutputStream().flush();
        return;
      }
    }
    super.service(request, response);
  }
}
