/*
 * Filter for workflows by process keys and a start and end date; the list and Calendars are kept
 * by reference.
 */
package br.evvotec.gisagri.DTO;

import java.util.Calendar;
import java.util.List;

public class WorkflowFilterDTO {

   public List<String> processKey;
   public Calendar dateStart;
   public Calendar dateEnd;

    public WorkflowFilterDTO(List<String> processKey, Calendar dateStart, Calendar dateEnd) {
        this.processKey = processKey;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }
}
