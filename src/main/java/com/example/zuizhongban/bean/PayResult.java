package com.example.zuizhongban.bean;

import java.util.Map;

/** The map PayTask.payV2 answers: resultStatus (9000 paid, 8000/6004 being confirmed, 6001 cancelled, ...), result, memo. */
public class PayResult {
    private String resultStatus = "";

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null && rawResult.get("resultStatus") != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
