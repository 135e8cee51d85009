/*
 * Drives the web notification flow of a UI from start to finish, standing in for the host and the
 * browser around it. It first builds a service, a UI with a session and an attached button. It
 * then queues a permission request on the button's click and reports a permission change as a DOM
 * event. It shows a notification and replays click and close answers through its return channel,
 * then closes it by tag. The send helper flushes the queued JavaScript between steps, so each step
 * prints only what it queued.
 */
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.webnotification.WebNotification;
import com.vaadin.flow.component.webnotification.WebNotificationHandle;
import com.vaadin.flow.component.webnotification.WebNotificationOptions;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.function.DeploymentConfiguration;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.internal.nodefeature.ReturnChannelRegistration;
import com.vaadin.flow.server.ContentSecurityPolicy;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;

/**
 * Plays the host, the browser with its client engine and the servlet
 * container, for the web notification jobs: it makes what the host makes,
 * prints what the UI queues for the browser, and sends back what the browser
 * would.
 */
public class WebNotificationExample {

    /**
     * Must match the event name that UIInternals listens on, or the fired event below reaches no
     * listener.
     */
    private static final String PERMISSION_CHANGE = "vaadin-web-notification-permission-change";

    @Tag("button")
    static class Button extends Component {
    }

    public static void main(String[] args) {
        VaadinService.setCurrent(
                new VaadinService(new DeploymentConfiguration()));
        UI ui = new UI();
        // Without a session the UI counts as detached, and UI.access would throw
        // UIDetachedException.
        ui.getInternals().setSession(new VaadinSession());
        // setFullAppId strips the trailing instance number, so "example-1" gives the app id
        // "example".
        ui.getInternals().setFullAppId("example-1");
        UI.setCurrent(ui);
        Button button = new Button();
        // Attaching gives the button's node the UI's state tree; ClickTrigger.triggers throws
        // IllegalStateException for a host without one.
        ui.getElement().appendChild(button.getElement());

        System.out.println("1. Request the permission on a click");
        WebNotification.onClick(button).requestPermission();
        send(ui);

        System.out.println("2. The permission");
        var permission = WebNotification.permissionSignal();
        System.out.println("Before: " + permission.peek());
        var listeners = ui.getElement().getNode()
                .getFeature(ElementListenerMap.class);
        System.out.println("The browser sends "
                + listeners.getExpressions(PERMISSION_CHANGE));
        var eventData = JacksonUtils.createObjectNode();
        // The key must be the expression the listener asked for, and the value must equal an enum
        // constant's name; any other name leaves the permission unchanged.
        eventData.put("event.detail", "GRANTED");
        listeners.fireEvent(
                new DomEvent(ui.getElement(), PERMISSION_CHANGE, eventData));
        System.out.println("After: " + permission.peek());

        System.out.println("3. Show a notification");
        WebNotificationHandle handle = WebNotification.show("Build finished",
                WebNotificationOptions.builder().body("All green").tag("build")
                        .build());
        handle.addClickListener(() -> System.out.println("Clicked"));
        handle.addCloseListener(() -> System.out.println("Closed"));
        handle.addErrorListener(error -> System.out.println("Error: " + error));
        // Takes the first invocation sent, so it relies on the show call having queued at least
        // one.
        List<Object> show = send(ui).get(0).getInvocation().getParameters();
        var channel = (ReturnChannelRegistration) show.get(3);
        // Each call passes the string at index 2 with the event type, so the click listener and
        // then the close listener print.
        for (String type : List.of("click", "close")) {
            var call = JacksonUtils.createArrayNode().add((String) show.get(2))
                    .add(type);
            channel.invoke(call);
        }

        System.out.println("4. Close by tag");
        WebNotification.closeByTag("build");
        send(ui);

        System.out.println("5. A Content Security Policy");
        System.out.println(new ContentSecurityPolicy()
                .setDirective("default-src", "'self'")
                .addSources("script-src", "'self'", "https://cdn.example.com/")
                .setDirective("upgrade-insecure-requests").toHeaderValue());
    }

    /**
     * Prints the invocations the UI queued for the browser, as the host
     * sends them with its response.
     */
    private static List<PendingJavaScriptInvocation> send(UI ui) {
        // Must run before the dump, because ClickTrigger queues its install JavaScript only in
        // beforeClientResponse.
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        // The dump drops canceled invocations and empties the queue, so a later send prints only
        // newer calls.
        var pending = ui.getInternals().dumpPendingJavaScriptInvocations();
        pending.forEach(invocation -> System.out.println("Sent: "
                + invocation.getInvocation().getExpression() + " with "
                + invocation.getInvocation().getParameters()));
        return pending;
    }
}
