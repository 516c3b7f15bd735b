package uk.co.dorvifen.fabricmobile.devapp.data

import android.util.Log
import kotlin.math.floor

class SubscriptionTerm(
  private val days: Int = 0,
  private val weeks: Int = 0,
  private val months: Int = 0,
  private val years: Int = 0
) {
  /**
   * Generate subscription term in human-readable form. This can be presented to the user as
   * e.g. "1 week" or "2 weeks" or "1 month" etc.
   * @param ignoreQuantifierIfOne set to true to drop the quantifier and leave just a plain unit
   * if the period only lasts one unit of time (so just write e.g. "week" and not "1 week").
   * @param ignorePlurality set to true in order to keep a singular form of the unit, i.e. if you
   * don't want 's' added to the units regardless of quantity.
   * @param forceUnit set to one denominator or the other in order to force output into a given unit.
   */
  fun toHumanReadableTerm(
    ignoreQuantifierIfOne: Boolean = false,
    ignorePlurality: Boolean = false,
    forceUnit: SubsTermTimeUnit? = null
  ) : String {
    // Suffix is empty when plurality is ignored, so a count of 2 gives "2 day" rather than "2
    // days".
    val plural = if(ignorePlurality) "" else "s"
    if(forceUnit != null) {
      return when(forceUnit) {
        // A forced unit collapses every field into that one unit and renders it through the normal
        // path below.
        SubsTermTimeUnit.DAYS -> when {
          this.days == 0 && this.weeks == 0 && this.months == 0 && this.years == 0 -> "0 day$plural"
          else -> SubscriptionTerm(days = termInDays()).toHumanReadableTerm(ignoreQuantifierIfOne, ignorePlurality)
        }
        SubsTermTimeUnit.WEEKS -> when {
          // Fewer than 7 days with no other fields rounds down to zero whole weeks, so this
          // returns "0 week(s)" rather than an empty term.
          this.days < 7 && this.weeks == 0 && this.months == 0 && this.years == 0 -> "0 week$plural"
          else -> SubscriptionTerm(weeks = termInWeeks()).toHumanReadableTerm(ignoreQuantifierIfOne, ignorePlurality)
        }
      }
    }
    // The smallest non-zero unit picks the output unit; larger units are converted down into it,
    // e.g. 1 month and 3 days gives "33 days".
    return when {
      // Days term
      this.days != 0 -> {
        // Months count as 30 days and years as 365, so "1 year" in days is 365, not a calendar
        // length.
        val days = this.days + this.weeks * 7 + this.months * 30 + this.years * 365
        when (days) {
          1 -> if (ignoreQuantifierIfOne) "day" else "$days day"
          else -> "$days day$plural"
        }
      }
      // Weeks term
      this.weeks != 0 -> {
        // Months count as 4 weeks here, so 1 month and 1 week gives "5 weeks".
        val weeks = this.weeks + this.months * 4 + this.years * 52
        when (weeks) {
          1 -> if (ignoreQuantifierIfOne) "week" else "$weeks week"
          else -> "$weeks week$plural"
        }
      }
      // Months term
      this.months != 0 -> {
        val months = this.months + this.years * 12
        when (months) {
          1 -> if (ignoreQuantifierIfOne) "month" else "$months month"
          else -> "$months month$plural"
        }
      }
      // Years term
      else -> {
        // Only years is left non-zero here, or all fields are zero, which gives "0 years".
        when (years) {
          1 -> if (ignoreQuantifierIfOne) "year" else "$years year"
          else -> "$years year$plural"
        }
      }
    }
  }

  /**
   * Leftover days below a whole week are dropped, e.g. 10 days gives 1 week.
   */
  fun termInWeeks() : Int {
    return days / 7 + this.weeks + this.months * 4 + this.years * 52
  }

  fun termInDays() : Int {
    return this.days + this.weeks * 7 + this.months * 30 + this.years * 365
  }

  enum class SubsTermTimeUnit {
    DAYS,
    WEEKS
  }

  companion object {
    val TAG: String = "Fabric.${SubscriptionTerm::class.java.simpleName}"

    /**
     * How many issues are due to arrive in a subscription period of the given length
     * @param cycles number of times the subscription period will be repeated
     */
    fun issuesPerSubscriptionPeriod(subscriptionPeriodString: String, issuesPerYear: Int, cycles: Int = 1) : Int? {
      // A blank or all-zero period string gives null rather than zero issues.
      val subsTerm = fromString(subscriptionPeriodString, cycles) ?: return null
      val periodInWeeks = subsTerm.termInWeeks()
      // The total is the number of issues per week, multiplied by the number of weeks in the period
      // We don't count a fraction of an issue, so take the floor
      return floor(issuesPerYear / 52.0 * periodInWeeks).toInt()
    }

    /**
     * Build a subscription term from a string of the format 'P1M2W3D' i.e. 1 month, 2 weeks and 3 days
     * @param cycles every quantity is multiplied by this. For a single 6 month period, set cycles=1
     */
    fun fromString(s: String?, cycles: Int = 1) : SubscriptionTerm? {
      if(s.isNullOrBlank()) {
        return null
      }
      var days = 0
      var weeks = 0
      var months = 0
      var years = 0

      var lastDesignator = 0
      // Each capital letter ends the number before it; the leading "P" at index 0 has no number
      // and is skipped.
      var designator = Regex("[A-Z]").find(s)
      while (designator != null) {
        if(designator.range.first != 0) {
          // Text between designators must be digits, or toInt throws NumberFormatException.
          val quantifier = s.substring(lastDesignator, designator.range.first).toInt()
          when(designator.value) {
            "D" -> {
              days = quantifier * cycles
            }
            "W" -> {
              weeks = quantifier * cycles
            }
            "M" -> {
              months = quantifier * cycles
            }
            "Y" -> {
              years = quantifier * cycles
            }
            else -> {
              // Unknown letters are logged and skipped, but still advance the start of the next
              // number.
              Log.e(TAG, "Unknown part of term string: '${designator.value}' (from '$s')")
            }
          }
        }
        lastDesignator = designator.range.last + 1
        designator = designator.next()
      }
      // A term with no non-zero quantity is treated as no term at all.
      return if(days == 0 && weeks == 0 && months == 0 && years == 0) {
        null
      }
      else {
        SubscriptionTerm(
          days = days,
          weeks = weeks,
          months = months,
          years = years
        )
      }
    }
  }
}
