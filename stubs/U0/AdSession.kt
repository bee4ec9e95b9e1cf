// Stand-in for the ad-measurement SDK's session, which no registry serves.
package U0

class AdSession(var started: Boolean, var finished: Boolean, val configuration: AdSessionConfiguration)

class AdSessionConfiguration(val impressionOwner: Owner)

enum class Owner {
    NATIVE,
    JAVASCRIPT
}
