/*
 * Declares one callback that accepts a workflow filter DTO.
 */
package br.evvotec.gisagri.fragments.tools;

import br.evvotec.gisagri.DTO.WorkflowFilterDTO;

interface WorkflowFilterTaskInterface {
        void submit(WorkflowFilterDTO workflowFilterDTO);
    }
