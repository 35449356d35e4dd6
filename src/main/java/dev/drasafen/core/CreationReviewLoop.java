/*
 * Drives a review-and-repair cycle for a candidate creation. Each pass validates the candidate,
 * records it and has it reviewed, then either returns it once a review says ready or hands it to a
 * patcher for the next pass. The caller supplies all four callbacks, and the loop passes them deep
 * copies. As a result, nothing a callback does to its arguments changes the loop's candidate or
 * its stored reviews.
 */
package dev.drasafen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class CreationReviewLoop {
    interface Reviewer {JsonObject review(JsonObject candidate, int pass) throws Exception;}
    interface Patcher {JsonObject patch(JsonObject candidate, JsonObject review, int pass) throws Exception;}
    interface Recorder {void save(String name, JsonObject value) throws Exception;}
    interface Validator {void check(JsonObject candidate) throws Exception;}

    record Result(JsonObject candidate, JsonObject report) {}

    static Result run(JsonObject initial, int requestedRepairs, Reviewer reviewer, Patcher patcher,
                      Validator validate, Recorder recorder) throws Exception {
        // Clamps repairs to 0..2. Example: 5 gives 2, so passes 0, 1 and 2 run, with at most three
        // reviews and two patches. A negative value gives one review and no patch.
        int limit = Math.max(0, Math.min(2, requestedRepairs));
        var candidate = initial.deepCopy();
        var reviews = new JsonArray();
        for (int pass = 0; pass <= limit; pass++) {
            validate.check(candidate);
            recorder.save("candidate-" + pass, candidate.deepCopy());
            var review = CreationReview.checked(reviewer.review(candidate.deepCopy(), pass));
            recorder.save("review-" + pass, review);
            reviews.add(review.deepCopy());
            if (review.get("decision").getAsString().equals("ready")) {
                var report = report("reviewed", pass, reviews, candidate);
                recorder.save("summary", report);
                return new Result(candidate, report);
            }
            // On the last pass a revise review ends the run: an unresolved summary is saved, then
            // an exception is thrown whose repair count equals the patches applied.
            if (pass == limit) {
                recorder.save("summary", report("unresolved", pass, reviews, candidate));
                throw new IllegalArgumentException("Creation review still found major defects after " + pass
                        + " repair(s): " + review.get("summary").getAsString() + ". Validated draft preserved for repair.");
            }
            var patch = patcher.patch(candidate.deepCopy(), review.deepCopy(), pass);
            // A patch must pass the validator before it becomes the candidate; a failing patch
            // throws and is never adopted.
            validate.check(patch);
            candidate = patch.deepCopy();
        }
        throw new IllegalStateException("Unreachable creation review state");
    }

    /**
     * repairs receives the pass index, which equals the number of patches applied;
     * runtime_acceptance is always false.
     */
    private static JsonObject report(String status, int repairs, JsonArray reviews, JsonObject candidate) {
        var report = new JsonObject();
        report.addProperty("kind", "independent_model_creation_review");
        report.addProperty("status", status);
        report.addProperty("repairs", repairs);
        report.addProperty("runtime_acceptance", false);
        report.addProperty("candidate_sha256", Discovery.hash(candidate.toString()));
        report.add("reviews", reviews.deepCopy());
        return report;
    }

    private CreationReviewLoop() {}
}
