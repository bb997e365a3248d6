/*
 * Shows help question strings in a RecyclerView, inflating one row per question and passing each
 * tap to an OnQuestionClickListener with the tapped position and the whole question list.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {

    /**
     * Static, so it is shared by every HelpAdapter: building a new adapter replaces the list that
     * all existing ones read.
     */
    private static List<String> questions;
    private OnQuestionClickListener listener;

    public HelpAdapter(List<String> questions, OnQuestionClickListener listener) {
        HelpAdapter.questions = questions;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return questions != null ? questions.size() : 0;
    }

    @Override
    public void onBindViewHolder(HelpViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String question = questions.get(position);
        holder.questionName.setText(question);
        // A new listener is attached on each bind, replacing the one left from the row's earlier
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick2(view, position, questions);
            }
        });
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_help_question, parent, false);
        HelpViewHolder holder = new HelpViewHolder(view);
        return holder;
    }

    public class HelpViewHolder extends RecyclerView.ViewHolder {

        private TextView questionName;

        public HelpViewHolder(View itemView) {
            super(itemView);
            questionName = (TextView) itemView.findViewById(R.id.tv_help_question_name);
        }
    }

    /**
     * Receives the clicked row view, its adapter position and the list that position indexes into.
     */
    public interface OnQuestionClickListener {
        void onClick2(View view, int postion, List<String> questions);
    }
}
