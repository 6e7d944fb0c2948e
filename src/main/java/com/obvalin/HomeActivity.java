/*
 * Lists the signed-in agent's tasks and opens the screen for the one tapped. loadTasks either
 * reads the tasks stored in Realm, when AppManager reports caching is required, or asks the
 * server's viewTasks call. A successful reply may be written back to Realm, and a failed one falls
 * back to the stored copy when its status code calls for caching. Every result goes through
 * showTasks, which swaps in a fresh TaskAdapter. The refresh receiver is registered in onCreate,
 * unregistered in onDestroy, and reruns loadTasks when a task screen broadcasts "refresh_data";
 * openTask is static so the adapter and TaskDetailsActivity open tasks the same way.
 */
package com.obvalin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.activities.SupportActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Home: the agent's tasks from the server, or from Realm when the fleet caches offline and the
 * network is down. Offers Support, Sync and Logout, and reloads on the "refresh_data" broadcast.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound once in onCreate; each showTasks call replaces its adapter rather than changing the
     * old adapter's list.
     */
    private RecyclerView rvTasks;

    /**
     * Runs a full reload, from the server or the cache as loadTasks decides, whenever a
     * "refresh_data" local broadcast arrives, as TaskDetailsActivity sends after a status change
     * or a deleted task.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTasks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        rvTasks = findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        Button btnSupport = findViewById(R.id.btnSupport);
        Button btnSync = findViewById(R.id.btnSync);
        Button btnLogout = findViewById(R.id.btnLogout);
        Utils.setOnClickListener(this, btnSupport, btnSync, btnLogout);

        // Paired with the unregister in onDestroy; without that the broadcast manager would keep a
        // reference to this activity and call loadTasks on it after it is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh_data"));
        AppManager.getInstance().restartLocationUpdateService(this);
        loadTasks();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSupport:
                Bundle bundle = new Bundle();
                // The fleet id is the one SignInActivity saved from the first fleet of the login
                // reply.
                bundle.putString("fleetId", Dependencies.getFleetId(this));
                Transition.transit(this, SupportActivity.class, bundle);
                break;
            case R.id.btnSync:
                // Sync and Logout make the same call and differ only in the action string
                // RealmOperations receives.
                RealmOperations.syncPendingTask(this, true, "sync");
                break;
            case R.id.btnLogout:
                // Logs out only when nothing is left pending after the sync (RealmOperations).
                RealmOperations.syncPendingTask(this, true, "logout");
                break;
        }
    }

    private void loadTasks() {
        // When caching is required the server is not contacted at all, and the Realm copy is shown
        // as it stands.
        if (AppManager.getInstance().isCachingRequired(this)) {
            showTasks(getCachedTasks());
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build();
        RestClient.getApiInterface(this).viewTasks(Dependencies.getStringLocale(this), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse response) {
                        // The TypeToken carries the generic list type that Gson cannot recover
                        // through erasure; absent data yields null, which showTasks turns into an
                        // empty list.
                        ArrayList<Task> tasks = new Gson().fromJson(response.getData(), new TypeToken<ArrayList<Task>>() {
                        }.getType());
                        // Saving replaces every stored task, so it waits while offline work is pending.
                        if (AppManager.getInstance().getFleetInfo(HomeActivity.this).isOfflineCaching()
                                && !RealmOperations.isPending(HomeActivity.this)) {
                            // The save is stamped with the current time in "yyyy-MM-dd HH:mm:ss"
                            // form.
                            RealmOperations.saveTaskInDb(HomeActivity.this, tasks,
                                    DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
                        }
                        // The list is shown whether or not it was stored, so it matches the server
                        // even while pending offline work blocks the save.
                        showTasks(tasks);
                    }

                    @Override
                    public void failure(APIError error) {
                        // Only status codes that AppManager maps to caching bring back the stored
                        // list; any other failure leaves the current adapter in place, or none on
                        // the first load.
                        if (AppManager.getInstance().isCachingRequired(HomeActivity.this, error.getStatusCode())) {
                            showTasks(getCachedTasks());
                        }
                    }
                });
    }

    /**
     * Each RealmTask holds one task as a JSON string; the strings are turned back into Task
     * objects in the order Realm returns them, and an empty table gives an empty list.
     */
    private ArrayList<Task> getCachedTasks() {
        ArrayList<Task> tasks = new ArrayList<>();
        for (RealmTask realmTask : RealmOperations.getRealmInstance(this).where(RealmTask.class).findAll()) {
            tasks.add(new Gson().fromJson(realmTask.getTask(), Task.class));
        }
        return tasks;
    }

    private void showTasks(ArrayList<Task> tasks) {
        // A null list becomes an empty one, so getItemCount never dereferences null.
        rvTasks.setAdapter(new TaskAdapter(this, tasks == null ? new ArrayList<>() : tasks));
    }

    /**
     * Opens the task's screen: TaxiActivity for a taxi task, else TaskDetailsActivity.
     */
    public static void openTask(Activity activity, Task task) {
        // The task travels as a Parcelable under its class name, the key TaskDetailsActivity reads
        // in onCreate.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), task);
        Transition.transit(activity, task.getTaskType() == Constants.TaskType.TAXI
                ? TaxiActivity.class : TaskDetailsActivity.class, bundle);
    }

    /**
     * One row per task: id, type, status and customer; a tap opens the task.
     */
    private static class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

        /**
         * Used for Restring lookups and as the Activity handed to openTask; being a static nested
         * class, the adapter holds it as an explicit reference.
         */
        private final HomeActivity activity;
        /**
         * The list passed in is used directly; showTasks replaces the whole adapter instead of
         * changing this list.
         */
        private final ArrayList<Task> tasks;

        TaskAdapter(HomeActivity activity, ArrayList<Task> tasks) {
            this.activity = activity;
            this.tasks = tasks;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the row itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Task task = tasks.get(position);
            holder.tvTaskId.setText(task.getJob_id());
            holder.tvTaskType.setText(Restring.getString(activity, R.string.home_task_type) + " " + task.getTaskType());
            // Status wording comes from the same helper the details screen uses, so both screens
            // label a status alike.
            holder.tvTaskStatus.setText(Restring.getString(activity, R.string.home_task_status) + " " + TaskDetailsActivity.getStatusText(activity, task.getJob_status()));
            holder.tvCustomer.setText(Restring.getString(activity, R.string.home_task_customer) + " " + task.getCustomer_username());
            // The listener is set again on every bind, so a recycled row opens the task it now
            // shows.
            holder.itemView.setOnClickListener(v -> openTask(activity, task));
        }

        @Override
        public int getItemCount() {
            return tasks.size();
        }

        /**
         * Looks up the four text views once per inflated row, so binding only sets text.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTaskId, tvTaskType, tvTaskStatus, tvCustomer;

            ViewHolder(View itemView) {
                super(itemView);
                tvTaskId = itemView.findViewById(R.id.tvTaskId);
                tvTaskType = itemView.findViewById(R.id.tvTaskType);
                tvTaskStatus = itemView.findViewById(R.id.tvTaskStatus);
                tvCustomer = itemView.findViewById(R.id.tvCustomer);
            }
        }
    }
}
