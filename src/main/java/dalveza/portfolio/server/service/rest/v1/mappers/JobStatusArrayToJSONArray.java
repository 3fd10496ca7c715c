/*
 * Turns a map of job ids to derivative jobs into a JSON status list, with one entry per id in the
 * map's iteration order. A null job is still listed, with state unknown. A job whose result file
 * is present also reports that file's name and absolute path.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Answers job statuses as JSON: per job {"jobId", "state"} (queued, running, done, failed,
 * cancelled, or unknown), and for a done job "fileName" and "path" of its result file.
 */
public class JobStatusArrayToJSONArray implements JSONMapper<Map<String, QueueItems.DerivativesJob>, JSONArray> {
    @Override
    public JSONArray map(Map<String, QueueItems.DerivativesJob> jobs) {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, QueueItems.DerivativesJob> entry : jobs.entrySet()) {
            QueueItems.DerivativesJob job = entry.getValue();
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("jobId", entry.getKey());
            // A null value stands for a job id that was not found; it is answered, not skipped.
            status.put("state", job == null ? "unknown" : job.getState().toString());
            File file = job == null ? null : job.getResult();
            // The file keys depend only on a result file being present, not on the state; for
            // example, a queued job with no result answers just jobId and state.
            if (file != null) {
                status.put("fileName", file.getName());
                status.put("path", file.getAbsolutePath());
            }
            result.put(new JSONObject(status));
        }
        return result;
    }
}
