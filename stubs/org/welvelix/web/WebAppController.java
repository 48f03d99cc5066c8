// Stand-in for the portal's web application controller: handed to the recovery service, which
// calls nothing on it.
package org.welvelix.web;

public class WebAppController {
}
